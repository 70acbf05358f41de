package ru.zenmerel.dacarpro

/**
 * Реакция на клик кнопки Старта
 */
interface OnStartButtonClickListener {
    /**
     * The caller passes the running flag together with each start button click.
     */
    fun onStartButtonClick(running:Boolean)
}
