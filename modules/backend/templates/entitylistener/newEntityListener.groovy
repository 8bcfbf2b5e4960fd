${copyright ?: ''}
${classComment ?: ''}
class NewEntityListener {
}
