/*
 * Builds a budget snapshot from a limit and its usage: a non-positive limit gives an unconfigured
 * status, and usage, remaining and overage are clamped at zero.
 */
package com.evnovio.app;

final record BudgetStatus(boolean configured, long used, long remaining, long exceeded, int progress) {
  static BudgetStatus of(long limit, long used) {
    final var safeUsed = Math.max(0L, used);
    if (limit <= 0) return new BudgetStatus(false, safeUsed, 0, 0, 0);
    final var remaining = Math.max(0L, limit - safeUsed);
    final var over = Math.max(0L, safeUsed - limit);
    // Progress in tenths of a percent, capped at 1000.
    final var progress = safeUsed >= limit ? 1_000 : (int) ((double) safeUsed / limit * 1_000.0);
    return new BudgetStatus(true, safeUsed, remaining, over, progress);
  }
}
