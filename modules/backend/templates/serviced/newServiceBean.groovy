${copyright ?: ''}
import org.springframework.stereotype.Service

${classComment ?: ''}
@Service(NewService.NAME)
class NewServiceBean implements NewService {
}
