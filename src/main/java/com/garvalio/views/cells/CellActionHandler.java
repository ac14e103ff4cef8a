package com.garvalio.views.cells;

public interface CellActionHandler {
}
