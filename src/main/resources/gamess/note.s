# /gamess/note.s    script of the in-game menu (handler note); the right soft key on a map runs @init.
@init
    map.toGameMenu                       # open the in-game menu
end
