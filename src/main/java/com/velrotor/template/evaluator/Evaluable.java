package com.velrotor.template.evaluator;

/**
 * An item the template engine can measure and render: an article, for example.
 */
public interface Evaluable {

  int getPriority();

  String getTitle();

  int getContentLength();

  /**
   * Nothing here ties getImageCount to the landscape and portrait counts.
   */
  int getImageCount();

  int getLandscapeImageCount();

  int getPortraitImageCount();
}
