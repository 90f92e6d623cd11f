/*
 * Room access to staff members and staff tasks. Each has a flow, a one-shot list, lookup by id,
 * insert and update. Staff are sorted by name ignoring case, and tasks by due date.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StaffDao {

    // -- Staff --
    @Query("SELECT * FROM staff ORDER BY name COLLATE NOCASE ASC")
    fun observeStaff(): Flow<List<StaffEntity>>

    @Query("SELECT * FROM staff ORDER BY name COLLATE NOCASE ASC")
    suspend fun listStaff(): List<StaffEntity>

    /**
     * Null when no staff member has this id.
     */
    @Query("SELECT * FROM staff WHERE id = :id LIMIT 1")
    suspend fun getStaff(id: Long): StaffEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertStaff(entity: StaffEntity): Long

    @Update
    suspend fun updateStaff(entity: StaffEntity)

    // -- Tasks --
    @Query("SELECT * FROM staff_tasks ORDER BY dueDate IS NULL ASC, dueDate ASC, createdAtEpochMs DESC")
    fun observeTasks(): Flow<List<StaffTaskEntity>>

    /**
     * "dueDate IS NULL" is 0 for dated tasks and 1 for undated ones, so dated tasks come first by
     * earliest due date and undated ones last, with ties newest-created first. For example, tasks
     * due on day 3, with no date, and on day 1 come out as day 1, day 3, then the undated task.
     * observeTasks uses the same order.
     */
    @Query("SELECT * FROM staff_tasks ORDER BY dueDate IS NULL ASC, dueDate ASC, createdAtEpochMs DESC")
    suspend fun listTasks(): List<StaffTaskEntity>

    /**
     * Null when no task has this id.
     */
    @Query("SELECT * FROM staff_tasks WHERE id = :id LIMIT 1")
    suspend fun getTask(id: Long): StaffTaskEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTask(entity: StaffTaskEntity): Long

    @Update
    suspend fun updateTask(entity: StaffTaskEntity)
}
