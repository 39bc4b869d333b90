// No home notice in this build.
