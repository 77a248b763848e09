package com.norralin.naturelib;

public @interface MetaInfo {

    String value();
}
