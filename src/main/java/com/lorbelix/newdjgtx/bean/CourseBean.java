/*
 * Empty class with no fields or methods.
 */
package com.lorbelix.newdjgtx.bean;

public class CourseBean {
}
