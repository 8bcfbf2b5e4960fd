${copyright ?: ''}
${classComment ?: ''}
class NewTransactionListener {
}
