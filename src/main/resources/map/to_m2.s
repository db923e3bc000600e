# /map/to_m2.s      door cell in the village's east wall (map/m1.beve): into the field
@main
    loadMap "/map/m2.map"
    setPlayerTo 3 12 false
    mapCanFly true                       # flying is allowed here
    addEnemy 9 9 25 24 1 false           # enemyId spareId col row team grow: the ogre
    judgeEnemyHp 9 50 "/map/boss_half.s" # at half HP
    showMapName "Field"
    main.showMap
    setControl true
    main.return
end
