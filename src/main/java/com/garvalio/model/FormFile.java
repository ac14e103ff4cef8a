package com.garvalio.model;

public class FormFile {

}
