/*
 * Sample tool host whose methods only print what the generated router passes in.
 */
package com.rallenia.example

import com.rallenia.annotations.FlintParam
import com.rallenia.annotations.FlintTool
import com.rallenia.annotations.FlintToolHost

@FlintToolHost
class NotesHost {
    /**
     * Parameters are exposed as note_text, priority and labels; an absent priority arrives as 0,
     * not 1, since the router fills defaulted parameters with their type's empty value.
     */
    @FlintTool(name = "add_note", description = "Add a note to the list", target = "notes")
    fun addNote(
        @FlintParam(description = "The note's text") noteText: String,
        @FlintParam(description = "Priority from 1 to 5") priority: Int = 1,
        @FlintParam(description = "Tags of the note", name = "labels") tags: List<String>,
    ) {
        println("host: addNote(noteText=$noteText, priority=$priority, tags=$tags)")
    }

    @FlintTool(name = "clear_notes", description = "Remove every note")
    fun clearNotes() {
        println("host: clearNotes()")
    }
}
