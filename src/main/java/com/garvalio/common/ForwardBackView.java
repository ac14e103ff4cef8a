package com.garvalio.common;

public class ForwardBackView {
}
