// Root job: runs after both staging loads.
action("publish", dependsOn: [":staging:load", ":staging:loadArchive"]) {
    println "staging tables are loaded"
}
