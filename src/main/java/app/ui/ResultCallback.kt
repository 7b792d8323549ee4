package app.ui

/** What a row of ServiceMenuAdapter hands on when tapped: the row's type code. */
typealias ResultCallback = (Int) -> Unit
