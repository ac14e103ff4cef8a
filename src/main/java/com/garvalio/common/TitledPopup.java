package com.garvalio.common;

public class TitledPopup {
}
