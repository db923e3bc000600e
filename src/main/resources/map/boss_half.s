# /map/boss_half.s  judge script: the ogre (enemy 9) is at half HP. Runs beside the game: no main.return.
@main
    toMapCue "The ogre roars!"
    tremorScreen 6
    judgeEnemyHp 9 0 "/map/boss_dead.s"  # now watch for its death
end
