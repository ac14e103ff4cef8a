package com.garvalio.common;

import com.garvalio.data.FormContext;

/** Told when a value it reads (a field or a variable of an equation) has changed. */
public interface ItemDataSet {
    void onDataChanged(FormContext formContext, boolean mainPhase, boolean initPhase);
}
