package app.cards

/** The virtual card's reference as the card-number page gets it (VirtualCardViewModel.virtualCardState). */
typealias CardReference = app.map.tags.CardInfoData
