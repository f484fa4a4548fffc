package com.bralevo.jpa.core;

/**
 * This is a simple marker class.
 */
public class BralevoMarker
{
  
  // TODO this might be a purely "administrational class"
  // maybe we should move it to some other package
  
}
