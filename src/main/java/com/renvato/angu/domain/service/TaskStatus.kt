/*
 * Lists the four states a task can be in.
 */
package com.renvato.angu.domain.service

enum class TaskStatus { OPEN, IN_PROGRESS, DONE, CANCELLED }
