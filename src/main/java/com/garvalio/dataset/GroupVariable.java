package com.garvalio.dataset;

public class GroupVariable {
}
