${copyright ?: ''}
import javax.persistence.Entity;

${classComment ?: ''}
@Entity
public class NewEntity {
    private static final long serialVersionUID = ${serialVersionUID}L;
}
