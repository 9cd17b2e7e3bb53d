/*
 * Stand-in for the game recompiler (libqilin_lift.so), written from DeviceRecipe's calls:
 *   identify DISC --json --build NAME   checks the CHD magic and prints what it read as JSON
 *   lift DISC --out DIR                 writes part0.cpp and part1.cpp, each defining functions
 *                                       that return the offset, length and byte sum of its half
 * Exits non-zero, with the reason on standard output, when the disc is not a CHD image.
 */
#include <stdio.h>
#include <string.h>

static unsigned long big_endian(const unsigned char *bytes) {
    return (unsigned long) bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3];
}

/* Reads the first 16 bytes; 0 when they start with the magic, else prints why and returns 2. */
static int check(const char *disc, unsigned char header[16], long *size) {
    FILE *file = fopen(disc, "rb");
    if (file == NULL) {
        printf("qilin_lift: cannot open %s\n", disc);
        return 2;
    }
    memset(header, 0, 16);
    size_t read = fread(header, 1, 16, file);
    fseek(file, 0, SEEK_END);
    *size = ftell(file);
    fclose(file);
    if (read < 8 || memcmp(header, "MComprHD", 8) != 0) {
        printf("qilin_lift: %s is not a CHD disc image (no MComprHD magic)\n", disc);
        return 2;
    }
    return 0;
}

static int write_part(const char *disc, const char *out, int index, long offset, long length) {
    FILE *file = fopen(disc, "rb");
    char path[4096];
    unsigned long long sum = 0;
    int c;
    snprintf(path, sizeof path, "%s/part%d.cpp", out, index);
    FILE *source = fopen(path, "w");
    if (file == NULL || source == NULL) {
        printf("qilin_lift: cannot write %s\n", path);
        return 2;
    }
    fseek(file, offset, SEEK_SET);
    for (long i = 0; i < length && (c = getc(file)) != EOF; i++) {
        sum += (unsigned char) c;
    }
    fclose(file);
    fprintf(source, "#include \"qilin_runtime.h\"\n\n"
                    "unsigned long long qilin_part%d_offset(void) { return %ldULL; }\n"
                    "unsigned long long qilin_part%d_length(void) { return %ldULL; }\n"
                    "unsigned long long qilin_part%d_sum(void) { return %lluULL; }\n",
            index, offset, index, length, index, sum);
    fclose(source);
    printf("qilin_lift: wrote %s\n", path);
    return 0;
}

int main(int argc, char **argv) {
    unsigned char header[16];
    long size;
    if (argc == 6 && strcmp(argv[1], "identify") == 0 && strcmp(argv[3], "--json") == 0
            && strcmp(argv[4], "--build") == 0) {
        int status = check(argv[2], header, &size);
        if (status == 0) {
            printf("{\"build\": \"%s\", \"size\": %ld, \"magic\": \"MComprHD\", "
                   "\"header_length\": %lu, \"version\": %lu}\n",
                   argv[5], size, big_endian(header + 8), big_endian(header + 12));
        }
        return status;
    }
    if (argc == 5 && strcmp(argv[1], "lift") == 0 && strcmp(argv[3], "--out") == 0) {
        int status = check(argv[2], header, &size);
        if (status == 0) {
            status = write_part(argv[2], argv[4], 0, 0, size / 2);
        }
        if (status == 0) {
            status = write_part(argv[2], argv[4], 1, size / 2, size - size / 2);
        }
        return status;
    }
    printf("usage: qilin_lift identify DISC --json --build NAME | lift DISC --out DIR\n");
    return 1;
}
