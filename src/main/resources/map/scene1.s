# /map/scene1.s     the cutscene cell in the village (map.addScriptTile "/map/scene1.s" 12 18)
@main
    delectScriptTile "/map/scene1.s"     # plays once per visit
    setBlackScreen true true 40 4        # wait on barHeight step: cinema bars in
    main.subtitles false false 2 false "FFFFFF" "Long ago an ogre came down from the hills./nThe village still remembers."
    setViewToNpc 1 true                  # pan the camera to the elder
    setNpcRoute "D2" true false 1 1      # route wait repeat endDir id
    main.say "Elder: It was on a night like this..." 1 0
    playFlash "FFFFFF" 6
    tremorScreen 4
    main.say "Elder: The ogre still waits in the field to the east." 1 0
    setNpcRoute "U2" true false 1 1
    setViewToPlayer true
    main.toEffect 1                      # wipe the screen out
    main.toEffect 0                      # and in again
    setBlackScreen true false 40 4       # bars out
    setControl true
    main.return
end
