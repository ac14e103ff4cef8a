package com.garvalio.data.table;

public class ListDataSource {

}
