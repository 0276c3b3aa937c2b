/*
 * Declares a final class with a single static method whose body is empty.
 */
package com.tencent.vod.flutter.tools;

public final class ApiModelOutline {
    public static void m() {}
}
