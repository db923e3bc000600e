# /gamess/begin.s
@main
    toLogo                              # must come before add*Logo
    setLogoBgColor 255 255 255          # r g b
    addImageLogo "/logo.png" 30 1001    # image, duration, event id: waits; logo layer stays
    addMusicLogo 1002                   # sound step: left soft key turns the music on; 1002 also removes the logo layer
    toMenu "/gamess/menu.s"             # new MenuScreen driven by menu.s (its @init runs next frame)
end
