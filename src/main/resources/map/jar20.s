# /map/jar20.s      runs when the jar (map.addBreachObj 20 ...) has been broken by a blow
@main
    addGoods 2 1 4 14                    # type id col row: a Potion lies where the jar stood
    toMapCue "The jar breaks."
    main.return
end
