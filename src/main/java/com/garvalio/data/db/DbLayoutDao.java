package com.garvalio.data.db;

public class DbLayoutDao {
}
