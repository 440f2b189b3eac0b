package com.calnotor.ocp.common.util;

public class RestContext {
}
