/*
 * Stand-in for the game runtime (the device kit's runtime.a): SDL_main writes what the generated
 * code computed from the disc, and the disc path, to $XDG_DATA_HOME/qilin/tokyobus1/tokyobus1.log.
 */
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#include "qilin_runtime.h"

const char *SDL_getenv(const char *name);

static int make_folder(const char *path) {
    return mkdir(path, 0700) == 0 || errno == EEXIST ? 0 : -1;
}

int SDL_main(int argc, char **argv) {
    const char *data = SDL_getenv("XDG_DATA_HOME");
    char path[4096];
    if (data == NULL || argc < 2) {
        return 1;
    }
    snprintf(path, sizeof path, "%s/qilin", data);
    make_folder(path);
    snprintf(path, sizeof path, "%s/qilin/tokyobus1", data);
    make_folder(path);
    snprintf(path, sizeof path, "%s/qilin/tokyobus1/tokyobus1.log", data);
    FILE *log = fopen(path, "w");
    if (log == NULL) {
        return 1;
    }
    fprintf(log, "disc: %s\n", argv[1]);
    fprintf(log, "part 0: offset %llu length %llu sum %llu\n",
            qilin_part0_offset(), qilin_part0_length(), qilin_part0_sum());
    fprintf(log, "part 1: offset %llu length %llu sum %llu\n",
            qilin_part1_offset(), qilin_part1_length(), qilin_part1_sum());
    fclose(log);
    return 0;
}
