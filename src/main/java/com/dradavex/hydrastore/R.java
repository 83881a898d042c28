package com.dradavex.hydrastore;

public final class R {
}
