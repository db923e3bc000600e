# /map/box7.s       chest 7 in the village (map.addBox 7 0 "/map/box7.s" 19 9)
@main
    openBox 7 2                          # kind 2: the chest is gone for good; waits for the lid
    $n = main.gainProp 0 1 0 1           # type id amount count: the Iron Sword
    main.gainProp 5 0 0 1                # a bag expansion
    main.gainProp 6 0 0 1                # a task note
    main.addMoney 50
    if $n == 0 goto full
    toMapCue "Got: Iron Sword and 50 gold"
    main.return
end
:full
    main.toCue "The bag is full." 0 500 true
    main.return
end
