/**
 * Service interface whose NAME constant is the bean name its implementation registers.
 */
${copyright ?: ''}
${classComment ?: ''}
public interface NewService {
    String NAME = "NewService";
}
