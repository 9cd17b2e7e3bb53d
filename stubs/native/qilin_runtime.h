/*
 * Stand-in for the game runtime's interface (the device kit's include/): the functions that the
 * recompiler's generated code defines and the runtime calls. Needs no standard header.
 */
#ifndef QILIN_RUNTIME_H
#define QILIN_RUNTIME_H

#ifdef __cplusplus
extern "C" {
#endif

/* Part i of the disc: its first byte's offset, its length, and the sum of its bytes. */
unsigned long long qilin_part0_offset(void);
unsigned long long qilin_part0_length(void);
unsigned long long qilin_part0_sum(void);
unsigned long long qilin_part1_offset(void);
unsigned long long qilin_part1_length(void);
unsigned long long qilin_part1_sum(void);

#ifdef __cplusplus
}
#endif

#endif
