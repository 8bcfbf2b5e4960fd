${copyright ?: ''}
${classComment ?: ''}
public class NewTransactionListener {
}
