package br.com.zenronor.sarandroid.consulta.ranking

/** Curva ABC: A = clientes que somam os primeiros 80% do escore, B até 95%, C o resto. */
enum class CurvaAbc { A, B, C }
