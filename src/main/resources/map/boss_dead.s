# /map/boss_dead.s  judge script: the ogre is dead. Its loot comes out of a chest at its lair.
@main
    toMapCue "The ogre falls!"
    addBossBox 8 "/box.sprite" "box" 408 400   # id sprite image x y (pixels)
    dropProp 8 0 2                       # chest type id: the Ogre Club pops out
    dropProp 8 2 1                       # and a Potion
    main.addMoney 200
end
