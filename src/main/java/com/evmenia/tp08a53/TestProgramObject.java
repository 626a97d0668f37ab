package com.evmenia.tp08a53;

/**
 * Test Program Object
 * composed of a label, a test name and the test class to run
 */
public class TestProgramObject {
  /**
   * The fields are package-visible, so same-package code can change them. The constructor does not
   * check for null.
   */
  String label; // The label of item
  String name; // The test name of item
  Class<?> clz;  // The class of item
  
  public TestProgramObject(String label, String name, Class<?> clz){
    this.label = label;
    this.name = name;
    this.clz = clz;
  }
  
  public String getLabel(){
    return label;
  }
  
  public String getName(){
    return name;
  }
  
  public Class<?> getTestClass(){
    return clz;
  }
}
