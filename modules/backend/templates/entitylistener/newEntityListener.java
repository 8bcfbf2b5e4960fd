${copyright ?: ''}
${classComment ?: ''}
public class NewEntityListener {
}
