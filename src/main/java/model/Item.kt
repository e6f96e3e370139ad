package model

/** An entry of a swipeable list (LeftSwipeRecyclerView.SwipeAdapter). */
open class Item
