# /map/box7.s
@main
    openBox 7 1                          # records box 7 as opened; waits for the lid (frame 2)
    $n = main.gainProp 2 1 1 1           # type id amount count -> units added
    if $n == 0 goto full
    toMapCue "Got: Herb tea"
    main.return
end
:full
    main.toCue "The bag is full." 0 500 true
    main.return
end
