package com.garvalio.search;

public class LookupQuery {

}
