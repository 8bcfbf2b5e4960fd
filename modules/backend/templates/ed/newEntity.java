/**
 * Declares an empty entity class with a serial version UID.
 */
${copyright ?: ''}
import javax.persistence.Entity;

${classComment ?: ''}
@Entity(name = "")
public class NewEntity {
    private static final long serialVersionUID = ${serialVersionUID}L;
}
