/**
 * The studio's DDL generator, which the studio sets as the delegate of the DDL generator.
 */
interface DdlGeneratorDelegate {
}
