/*
 * One type that an executor can both run and hand back as a ListenableFuture.
 */
package com.samsung.lib.s3o.internal.concurrent;

import com.samsung.lib.s3o.concurrent.ListenableFuture;

import java.util.concurrent.RunnableFuture;

interface ListenableRunnableFuture<T> extends RunnableFuture<T>, ListenableFuture<T> {

}
