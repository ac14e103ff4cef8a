package com.garvalio.model.layout;

public class CategoryItem {

}
