package com.garvalio.formula.node;
