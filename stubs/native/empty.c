/*
 * Stand-in for the game's prebuilt audio libraries (libfmod, libfmodstudio, libamr-codec) and the
 * MSA OAID SDK's native library (libmsaoaidsec), which can't be had here: an empty shared library,
 * built by gcc under each of those names, so that LegendGameActivity's and the OAID helpers' own
 * System.loadLibrary calls find them.
 */
