// Fragment applied by staging/job.groovy: the parameters of the staging job.
parameter("year", description: "Year of the data to load", type: "integer", required: true)
parameter("archive", description: "Also reload the 2019 archive", type: "boolean", defaultValue: false)
