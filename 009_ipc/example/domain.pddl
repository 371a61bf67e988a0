; A courier carries parcels between places (example for 009_ipc's learners).
(define (domain courier)
  (:requirements :strips :typing)
  (:types place parcel)
  (:predicates (at-courier ?p - place) (at ?x - parcel ?p - place) (carrying ?x - parcel))
  (:action move
    :parameters (?from ?to - place)
    :precondition (at-courier ?from)
    :effect (and (at-courier ?to) (not (at-courier ?from))))
  (:action pick
    :parameters (?x - parcel ?p - place)
    :precondition (and (at-courier ?p) (at ?x ?p))
    :effect (and (carrying ?x) (not (at ?x ?p))))
  (:action drop
    :parameters (?x - parcel ?p - place)
    :precondition (and (at-courier ?p) (carrying ?x))
    :effect (and (at ?x ?p) (not (carrying ?x)))))
