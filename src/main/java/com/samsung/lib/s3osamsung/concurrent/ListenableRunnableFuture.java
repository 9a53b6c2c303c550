/*
 * Combines RunnableFuture and ListenableFuture so an executor can both run a task and expose
 * listeners on it.
 */
package com.samsung.lib.s3osamsung.concurrent;

import java.util.concurrent.RunnableFuture;

interface ListenableRunnableFuture<T> extends RunnableFuture<T>, ListenableFuture<T> {
}
