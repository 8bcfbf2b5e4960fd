${copyright ?: ''}
${classComment ?: ''}
interface NewService {
    String NAME = "NewService"
}
