/*
 * Stand-in for the game's prebuilt audio libraries (libfmod, libfmodstudio, libamr-codec), which
 * can't be had here: an empty shared library, built by gcc under each of those names, so that
 * LegendGameActivity's own System.loadLibrary calls find them.
 */
