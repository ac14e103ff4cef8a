package com.garvalio.data;

public class RecordCursor {
}
