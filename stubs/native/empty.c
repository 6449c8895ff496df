/* Stand-in for the native libraries that Tiknet.onCreate loads (openconnect, stoken, androidbridge):
   the build compiles this empty file into each of them, since the engines' own code is not here. */
