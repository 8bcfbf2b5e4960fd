/**
 * Spring service bean implementing NewService, registered under the interface's NAME.
 */
${copyright ?: ''}
import org.springframework.stereotype.Service;

${classComment ?: ''}
@Service(NewService.NAME)
public class NewServiceBean implements NewService {
}
