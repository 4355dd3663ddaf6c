package fleet.git.example
fun main() {}
