package ru.zenmerel.dacarpro

/**
 * Реакция на клик покупки OBD адаптера
 */
interface OnBuyOBDClickListener {
    /**
     * Called when the user taps the action for buying an OBD adapter.
     */
    fun onBuyOBDClick()
}
