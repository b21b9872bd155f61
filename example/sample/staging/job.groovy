apply from: "parameters.groovy"

task("load", DuckDbSqlExecutor) {
    sqlFiles = [file("load.sql")]
    sqlParameters = [year: parameter("year"), region: "north"]
}

// Runs only when requested, and gives no value for ${region}.
task("loadArchive", DuckDbSqlExecutor, when: { parameter("archive") }) {
    sqlFiles = [file("load.sql")]
    sqlParameters = [year: 2019]
}
